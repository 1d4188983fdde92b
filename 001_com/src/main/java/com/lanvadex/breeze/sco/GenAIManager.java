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

public class GenAIManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);
    public static final String FEATURE_NAME = "blog-gen";

    private static final String GEN_ASSETS_PREFIX = "genAssets/";
    private static final String INPUT_SUFFIX = "/input";
    private static final String OUTPUT_SUFFIX = "/output";
    private static final String PROMPTS_SUFFIX = "/prompts";
    private static final String MAIL_SUFFIX = "/mail";

    private static final String MAIL_ARTIFACT_ENDPOINT = "/api/meeting/mailArtifact";
    private static final String MAIL_ARTIFACT_ENDPOINT_NAME = "cipMailArtifact";
    private static final String CHAT_CLASSIFY_ENDPOINT_NAME = "cipClassify";
    private static final String CHAT_ANSWER_ENDPOINT_NAME = "cipAnswer";
    private static final String INGEST_FILE_ENDPOINT_NAME = "cipIngestFile";
    private static final String INGEST_FILE_ENDPOINT = "/api/asset/ingest/file";
    private static final String INGEST_S3_ENDPOINT_NAME = "cipIngestPresigned";
    private static final String INGEST_S3_ENDPOINT = "/api/asset/ingest/presigned-url";

    private static final String RECORDING_CHAPTER_ENDPOINT = "/api/meeting/chapters";
    private static final String RECORDING_CHAPTER_ENDPOINT_NAME = "cipChapters";
    private static final String RECORDING_SUMMARY_ENDPOINT = "/api/meeting/summary";
    private static final String RECORDING_SUMMARY_ENDPOINT_NAME = "cipSummary";
    private static final String RECORDING_SUMMARY = "recording_summary";
    private static final String RECORDING_CHAPTER = "recording_chapter";
    private static final String RECORDING_SUMMARY_SUFFIX = "/recordingSummary";
    private static final String RECORDING_CHAPTER_SUFFIX = "/recordingChapter";

  private static final String ZIP_EXT = ".zip";
    private static final String JSON_EXT = ".json";
    private static final String ASSETS_FOLDER = "assets";
    private static final String TRANSCRIPT_FOLDER = "transcript";
    private static final String TRANSCRIPT_FILE = "ftcaption.vtt";
    private static final String MANIFEST_FILE = "manifest.json";
    private static final String PREFIX_BLOG_FILE_NAME = "variant_";
    private static final String AMS_UPDATE_GENERATED_ANSWER_METHOD = "updateGeneratedAnswer";

    public static final String CHAT_QA_CLASSIFY = "/api/chat/classify";
    public static final String CHAT_QA_ANSWER = "/api/chat/answer";

    /**
     * Durations are in milliseconds: 15*1000*60 = 900,000 and 120*1000*60 = 7,200,000. Both fit in
     * int before widening to long.
     */
    public static final long MIN_RECORDING_DURATION = 15*1000*60; // 15 minutes
    public static final long MAX_RECORDING_DURATION = 120*1000*60; // 2 hours

    private static final int CONNECTION_TIMEOUT_MS = 5000;
    
    private static final int REQUEST_TIMEOUT_MS = 30000;
    
    // Maximum retries for ingestion
    private static final int MAX_INGESTION_RETRIES = 3;
    
    private static final String USER_TRIGGER_PAST_EVENT = "trigger";

    private static final String USER_PREFERENCE_CATEGORY = "BLOG_GEN";
    private static final String BLOG_PREFERENCE_PATH = "/bloggen/blog_preferences.json";
    private static final String BASE_VARIANT_ID = "-1";
    private static final String SUCCESS_CODE = "200";


    private enum GenAIErrors {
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

    private enum FileType {
        VTT(new String[]{"VTT"}, "text/vtt"),
        PPT(new String[]{Sco.ICON_PRODUCER, Sco.ICON_PRODUCER_HYBRID, Sco.ICON_PRODUCER_HTML, 
                        Sco.ICON_PRESENTATION_HYBRID, Sco.ICON_PRESENTATION_HTML}, "application/vnd.ms-powerpoint"),
        PDF(new String[]{Sco.ICON_PDF, Sco.ICON_PDF2SWF}, "application/pdf"),
        IMAGE(new String[]{Sco.ICON_IMAGE}, "image/jpeg"),
        RECORDING(new String[]{"recording", Sco.ICON_MP4}, "video/mp4"),
        CAPTION;

        private final Set<String> iconAliases;
        private final String mimeType;

        FileType(String[] icons, String mime) {
            this.iconAliases = new HashSet<>(Arrays.asList(icons));
            this.mimeType = mime;
        }

        // No-arg constructor for CAPTION — no MIME type
        FileType() {
            // CAPTION has no icon aliases, so fromIcon never returns it; it can only be chosen by
            // name.
            this.iconAliases = new HashSet<>();
            this.mimeType = null;
        }

        // CAPTION has a null mimeType, so fall back to a generic one
        public String getMimeType() {
            return mimeType != null ? mimeType : "application/octet-stream";
        }

        /**
         * Lower-cased enum name, for example RECORDING gives "recording".
         */
        public String getName() {
            return name().toLowerCase();
        }

        /**
         * Safely resolves a FileType from an icon string.
         * Returns null if icon is null or no match found.
         */
        public static FileType fromIcon(String icon) {
            if (icon == null) return null;
            // Types are checked in declaration order, so an icon listed under two types resolves
            // to the earlier one.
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

    private enum GenParamTypes {
        BRAND,
        PRODUCT,
        PERSONA,
        CONTEXT,
        INTENT,
        CTA,
    SEO;

        public String getName() {
            return name().toLowerCase();
        }
    }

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
     * Keyed by endpointType. Filled only by getCIPEndpoint and emptied only by
     * invalidateCIPEndpointURLs.
     */
    private static Map<String, String> cipEndpointUrls = new HashMap<>();

    // Registers the action handlers
    static {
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

    /**
     * Drops every cached discovery result, so the next getCIPEndpoint call per type queries the
     * CAS index again.
     */
    public static void invalidateCIPEndpointURLs() {
        cipEndpointUrls.clear();
    }

    /**
     * Resolves a CIP service URL in a fixed order: the configured override URL, then the per-type
     * cache, then a live lookup through the CAS index. Returns "" on any failure, so callers must
     * treat an empty string as "no endpoint".
     */
    public static String getCIPEndpoint(String endpointType, String endpointName) {
        try {
            if(!StringUtils.isEmpty(ConfigProperty.cipEndpointUrl)){
                return ConfigProperty.cipEndpointUrl + endpointName;
            }
            // Cache hits skip the HTTP round trip. Entries stay until invalidateCIPEndpointURLs
            // clears the whole map, so a changed CAS index is not seen before then.
            if(cipEndpointUrls.get(endpointType) != null) {
                return cipEndpointUrls.get(endpointType);
            }
            // With no discovery URL configured there is nothing to query. The empty result is not
            // cached, so the next call checks again.
            if(ConfigProperty.webRTCCASDiscoveryUrls.length <= 0) {
                return "";
            }
            // Only the first discovery URL is used. Its path is dropped and only scheme, host and
            // port are kept.
            String nccUrlStr = ConfigProperty.webRTCCASDiscoveryUrls[0];
            URL nccUrl = new URL(nccUrlStr);
            String nccHostName = nccUrl.getProtocol() + "://" + nccUrl.getHost();
            if(nccUrl.getPort() != -1){
                nccHostName = nccHostName + ":" + nccUrl.getPort();
            }
            String casIndexURL = nccHostName + ConfigProperty.casIndexEndpoint;
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpGet httpGet = new HttpGet(casIndexURL);
            httpGet.setHeader("Content-type", "application/json");
            String response = null;
            CloseableHttpResponse casIndexResp = httpClient.execute(httpGet);

            // A non-200 answer is not cached, so a later call retries the lookup.
            if(casIndexResp.getStatusLine().getStatusCode() != 200){
                return "";
            }

            response = EntityUtils.toString(casIndexResp.getEntity(), "UTF-8");

            JSONObject jsonObject = new JSONObject(response);

            // Navigate to _links
            JSONObject links = jsonObject.getJSONObject("_links");
            // Extract the endpoint href
            JSONObject endpointObj = links.getJSONObject(endpointType);
            String resolvedUrl = nccHostName + endpointObj.getString("href");
            // Only successful resolutions are cached, keyed by endpointType.
            cipEndpointUrls.put(endpointType, resolvedUrl);
            return resolvedUrl;
        } catch(Exception e) {
            logger.error("Error in extracting cap end point {}", e.getMessage());
            return "";
        }
    }

    public static boolean isBlogGenerationEnabled(Context ctx, Id accountId) throws Exception {
        if(!ConfigProperty.enabledBlogGeneration) {
            return false;
        }
        // Once a feature row exists it decides the result and the by-default flag is ignored.
        // Without a row, the by-default flag decides.
        Row accountFeaturePresent = isBlogAccountFeaturePresent(ctx, accountId);
        if(ConfigProperty.enableBlogGenFeatureByDefault && accountFeaturePresent == null) {
            return true;
        } else if (!ConfigProperty.enableBlogGenFeatureByDefault && accountFeaturePresent == null) {
            return false;
        } else {
            // Enabled only while the row's end date is still in the future. A row that ended
            // yesterday returns false even when the by-default flag is on.
            return accountFeaturePresent.getDate(AccountFeature.DATE_END).after(new Date());
        }
    }

    /**
     * The global flag is checked first. When it is on, the account-level ACL field decides, and
     * the account default applies only when that field has no row.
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
     * Same precedence as mail: the global flag first, then the account ACL field, then the account
     * default when the field has no row.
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
            String icon = scoInfo.getString(Sco.ICON);
            return FileType.fromIcon(icon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never throws: every failure, including the permission-flag lookup, is logged and swallowed
     * so the caller's flow goes on.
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
                // An existing ingestion action for this SCO means there is nothing to do. A new
                // one is inserted only when the lookup reports NoData, which keeps this method
                // from adding a second action.
                Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_ASSET_INGESTION);
                if (actionResp == null) {
                    return;
                }
            } catch (StatusException.NoData e) {
                // The new action is scheduled at the request time in the builder zone, with no
                // template.
                Action action = new Action();
                action.set(Action.TYPE, Action.TYPE_ASSET_INGESTION);
                action.set(Action.STATUS, Action.STATUS_NEW);
                action.set(Action.ACL_ID, scoId);
                action.set(Action.DATE_SCHEDULED, ctx.getDate());
                action.set(Action.ZONE_ID, ConfigProperty.builderZone);
                action.setNull(Action.TEMPLATE_ID);
                ctx.insert(action);
            }
        } catch (Exception e) {
            logger.error("GenAI: Error while creating asset ingestion action {}", e.getMessage());
        }
    }

    /**
     * Prefers the source asset and falls back to the output asset. Returns null when the SCO has
     * no assets or has neither type.
     */
    private static Row findPrimaryAsset(Context ctx, Id scoId) throws Exception {
        Map assetMap = DataManager.getScoAssets(ctx, scoId);
        if (assetMap.isEmpty()) return null;
        
        Row sourceAsset = (Row) assetMap.get(ScoAsset.TYPE_SOURCE);
        if (sourceAsset != null) return sourceAsset;
        
        return (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
    }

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
            // This handler passes permission value 8, while the list, rename and delete variant
            // handlers pass 4.
            ctx.checkPermissions(8, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            String id = req.getString("variantId");
            String fileName = req.getString("fileName");
            String blogJson = req.getString("blogJson");
            String bannerKey = req.getString("bannerKey");
            // Ids go down as raw database ids. The variant id, file name, JSON and banner key are
            // passed as received.
            GenAIManager.saveVariant(accountId.getDatabaseId(), scoId, blogJson, fileName, id, bannerKey);
        }
    }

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
            ctx.checkPermissions(4, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            JSONObject metaData = GenAIManager.getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
            Row result = Row.emptyRow();
            // With no manifest or no "variants" object the response row has no "lists" field, so
            // clients must handle its absence.
            if (metaData != null) {
                JSONObject variants = metaData.optJSONObject("variants");
                if (variants != null) {
                    // The variants object is sent as a JSON string, not as nested fields.
                    result.set("lists", variants.toString());
                }
            }
            resp.add(getName(), result);
        }
    }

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
            ctx.checkPermissions(4, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String id = req.getString("id");
            // The fileName parameter is read but its value is not used.
            req.getString("fileName");
            String rename = req.getString("rename");
            GenAIManager.renameVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), rename, id);
            Row result = Row.emptyRow();
            // The variant id is echoed back so the client can match the response to its request.
            result.set("id", id);
            resp.add(getName(), result);
        }
    }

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
            ctx.checkPermissions(4, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String id = req.getString("id");
            GenAIManager.deleteVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), id);
            Row result = Row.emptyRow();
            result.set("id", id);
            resp.add(getName(), result);
        }
    }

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
            // No checkPermissions call here; the answer depends only on the caller's account.
            Id accountId = ctx.getAccount();
            Row blogGenFeatureFlag = Row.emptyRow();
            blogGenFeatureFlag.set("enabled", GenAIManager.isBlogGenerationEnabled(ctx, accountId));
            // The response key "blog-generation" differs from the action name
            // "blog-generation-enabled".
            resp.add("blog-generation", blogGenFeatureFlag);
        }
    }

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
            // The chapter and summary status actions share one callback handler, and the
            // artifact-type string decides which artifact is updated.
            GenAIManager.handleRecordingStatusCallback(ctx, req, resp, RECORDING_CHAPTER);
        }
    }
}
