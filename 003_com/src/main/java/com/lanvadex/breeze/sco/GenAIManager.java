/*
 * Backs the generative AI content features: blog variants, mail, recording chapters and summaries,
 * question answering and asset ingestion. Static helpers resolve service endpoint URLs, decide per
 * account whether each feature is on, and queue asset ingestion actions. The nested handlers read
 * ids and strings from the request, check permissions, call these helpers, and add a Row to the
 * response. Resolved endpoint URLs are kept in a static map shared by all threads until
 * invalidateCIPEndpointURLs clears it.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The nested handler classes are static and private, so they reach shared state only through the
 * static members of this class.
 */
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
   /**
    * GenerateRecordingChapterStatus passes this string to handleRecordingStatusCallback to pick
    * the chapter artifact; RECORDING_SUMMARY is the matching value for summaries.
    */
   private static final String RECORDING_CHAPTER = "recording_chapter";
   private static final String RECORDING_SUMMARY_SUFFIX = "/recordingSummary";
   private static final String RECORDING_CHAPTER_SUFFIX = "/RecordingChapters";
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

   // Constants for Recording Validation
   public static final long MIN_RECORDING_DURATION = 900000L; //15 min
   /**
    * Both bounds are in milliseconds, so a 60-minute recording is 3600000 and lies between them.
    */
   public static final long MAX_RECORDING_DURATION = 7200000L; //2 hours
   /**
    * Timeouts are in milliseconds: 5000 is 5 seconds to connect and 30000 is 30 seconds per
    * request.
    */
   private static final int CONNECTION_TIMEOUT_MS = 5000;
   private static final int REQUEST_TIMEOUT_MS = 30000;
   private static final int MAX_INGESTION_RETRIES = 3;


   private static final String USER_TRIGGER_PAST_EVENT = "trigger";
   private static final String USER_PREFERENCE_CATEGORY = "BLOG_GEN";
   private static final String BLOG_PREFERENCE_PATH = "/bloggen/blog_preferences.json";
   private static final String BASE_VARIANT_ID = "-1";
   private static final String SUCCESS_CODE = "200";
   /**
    * Cache of resolved endpoint URLs keyed by endpoint type; a ConcurrentHashMap because handlers
    * on different threads may read and fill it at once.
    */
   private static Map<String, String> cipEndpointUrls = new ConcurrentHashMap<>();

   // Constants for AI Topics / Recording GenAI Settings
   private static final int AI_TOPICS_MAX_RETRIES = 3;
   private static final String AI_TOPICS_RETRY_COUNT_KEY = "retry_count";

   // Registers the action handlers
   static {
      // Each handler is built once, when this class is first initialised; the instances are not
      // kept here, so any effect comes from the ActionHandler constructor.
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
      new AIRecordingTopicsFeature();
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
      new RecordingAITopicsToggleUpdate();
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
    * Error codes are kept as strings; the two category entries use HTTP-style values and the rest
    * are longer feature-specific codes.
    */
   private enum GenAIErrors {

      ERROR_CATEGORY_SERVER("500"),
      ERROR_CATEGORY_CLIENT("400"),
      NO_TRANSCRIPT("4008001"),
      ON_DEMAND_NOT_SUPPORTED("4008002"),
      EVENT_NOT_PUBLISHED("4008003"),

      // Constants for Recording Validation
      RECORDING_DURATION_NOT_IN_LIMIT("4008004"),
      RECORDING_DURATION_FETCH_ERROR("4008005");

      private final String code;

      private GenAIErrors(String code) {
         this.code = code;
      }

      public String getCode() {
         return this.code;
      }
   }

   /**
    * Maps a SCO icon value to a content category and the MIME type sent with it.
    */
   private enum FileType {
      VTT(new String[]{"VTT"}, "text/vtt"),
      PPT(new String[]{Sco.ICON_PRODUCER, Sco.ICON_PRODUCER_HYBRID, Sco.ICON_PRODUCER_HTML, Sco.ICON_PRESENTATION_HYBRID, Sco.ICON_PRESENTATION_HTML}, "application/vnd.ms-powerpoint"),
      PDF(new String[]{Sco.ICON_PDF, Sco.ICON_PDF2SWF}, "application/pdf"),
      IMAGE(new String[]{Sco.ICON_IMAGE}, "image/jpeg"),
      RECORDING(new String[]{"recording", Sco.ICON_MP4}, "video/mp4"),
      CAPTION;

      private final Set<String> iconAliases;
      private final String mimeType;

      FileType(String[] icons, String mime) {
         // The icon array is copied into a HashSet so fromIcon can test membership directly.
         this.iconAliases = new HashSet<>(Arrays.asList(icons));
         this.mimeType = mime;
      }

      /**
       * Used only by CAPTION, whose empty alias set means fromIcon never returns it, and whose
       * null MIME type makes getMimeType fall back to the generic binary type.
       */
      FileType() {
         this.iconAliases = new HashSet<>();
         this.mimeType = null;
      }

      public String getMimeType() {
         return mimeType != null ? mimeType : "application/octet-stream";
      }

      /**
       * Lower-cases the constant name, so RECORDING gives "recording".
       */
      public String getName() {
         return name().toLowerCase();
      }

      /**
       * Scans constants in declaration order and returns the first whose aliases contain the icon.
       * Both a null icon and an unknown icon give null, so callers must handle null.
       */
      public static FileType fromIcon(String icon) {
         if (icon == null) return null;
         for (FileType type : values()) {
            if (type.iconAliases != null && type.iconAliases.contains(icon)) {
               return type;
            }
         }
         return null;
      }

   }

   private enum BlogStyle {
      FORMAL, INFORMAL;

      public String getName() {
         return name().toLowerCase();
      }
   }

   private enum BlogLength {
      SHORT, MEDIUM, LONG;
      public String getName() {
         return name().toLowerCase();
      }
   }

   private enum GenParamTypes {
      BRAND, PRODUCT, PERSONA, CONTEXT, INTENT, CTA, SEO;
      public String getName() {
         return name().toLowerCase();
      }
   }

   /**
    * As in the other enums here, getName lower-cases the constant, so ZEN_STATEMENT becomes
    * "zen_statement" and CTA becomes "cta".
    */
   private enum GenParamKeys {
      NAME, DESCRIPTION, VOICE, VALUE,
      ZEN_STATEMENT, VALUE_PROPOSITION,
      CONTEXT, INTENT, INTENT_CTA_LINKS,
      SEO_KEYWORDS, BLOCKED_WORDS;

      public String getName() {
         return name().toLowerCase();
      }
   }

   private enum ArtifactType {
      BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;
      public String getName() {
         return name().toLowerCase();
      }
   }

   /**
    * After clearing, the next getCIPEndpoint call for each type repeats the discovery request.
    */
   public static void invalidateCIPEndpointURLs(){
      cipEndpointUrls.clear();
   }

   /**
    * Resolves a service URL in a fixed order: configured base URL, then cache, then discovery.
    * Only the base URL path uses endpointName; the cache and discovery use endpointType. Every
    * failure returns "" instead of throwing, so callers must treat "" as unavailable.
    */
   public static String getCIPEndpoint(String endpointType, String endpointName) {
      try {
         if(!StringUtils.isEmpty(ConfigProperty.cipEndpointUrl)){
            return ConfigProperty.cipEndpointUrl + endpointName;
         }else if (cipEndpointUrls.get(endpointType) != null){
            return cipEndpointUrls.get(endpointType);
         }else if (ConfigProperty.webRTCCASDiscoveryUrls.length <= 0){
            return "";
         }
         String nccUrlStr = ConfigProperty.webRTCCASDiscoveryUrls[0];
         URL nccUrl = new URL(nccUrlStr);
         String nccHostName = nccUrl.getProtocol() + "://" + nccUrl.getHost();
         if(nccUrl.getPort() != -1) {
            nccHostName = nccHostName + ":" + nccUrl.getPort();
         }
         // The CAS index endpoint path is appended to the bare host, dropping any path from the
         // discovery URL.
         String casIndexURL = nccHostName + ConfigProperty.casIndexEndpoint;
         try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
         HttpGet httpGet = new HttpGet(casIndexURL);
         httpGet.setHeader("Content-type", "application/json");
         String response = null;
         try (CloseableHttpResponse casIndexResp = httpClient.execute(httpGet)) {
         // A non-200 status returns "" and stores nothing, so a later call tries discovery again.
         if (casIndexResp.getStatusLine().getStatusCode() != 200) return "";
         response = EntityUtils.toString((casIndexResp.getEntity()), "UTF-8");
         JSONObject jsonObject = new JSONObject(response);
         JSONObject links = jsonObject.getJSONObject("_links");
         // getJSONObject throws when "_links" or the requested type is absent; the outer catch
         // turns that into "".
         JSONObject endpointObj = links.getJSONObject(endpointType);
         // Cache the URL
         String resolvedUrl = nccHostName + endpointObj.getString("href");
         // Only successful lookups are cached, and the stored value is already host-prefixed,
         // because href is a path relative to the same host.
         cipEndpointUrls.put(endpointType, resolvedUrl);
         return resolvedUrl;
         }
         }
      }catch(Exception e){
         logger.error("Error in extracting cap end point {}", e.getMessage());
         return "";
      }
   }

   /**
    * A global switch gates everything. With no account feature row, the default-on setting
    * decides. With a row, the feature is on only while its end date is still in the future.
    */
   public static boolean isBlogGenerationEnabled(Context ctx, Id accountId) throws Exception {
      if(!ConfigProperty.enabledBlogGeneration){
         return false;
      }
      Row accountFeaturePresent = isBlogAccountFeaturePresent(ctx, accountId);
      if(ConfigProperty.enableBlogGenFeatureByDefault && accountFeaturePresent == null ){
         return true;
      }else if(!ConfigProperty.enableBlogGenFeatureByDefault && accountFeaturePresent == null ){
         return false;
      }
      // For example, a DATE_END of yesterday gives false and one of next month gives true; a row
      // with a null end date is not handled here.
      return accountFeaturePresent.getDate(AccountFeature.DATE_END).after(new Date());
   }

   /**
    * The global switch is checked first; then a stored account-level flag overrides the configured
    * default.
    */
   public static boolean isMailGenerationEnabled(Context ctx, Id accountId) throws Exception {
      if(!ConfigProperty.enabledGenAIMail) return false;
      boolean isEnabled = true;
      if(isEnabled) {
         try {
            Row row =  ctx.fetch(new AclField(accountId, FieldName.AF_GENAI_MAIL_ACCOUNT_LEVEL));
            isEnabled = row.getBoolean(AclField.VALUE);
         } catch (StatusException.NoData ex) {
            isEnabled = ConfigProperty.enableGenAIMailAccountDefault;
         }

      }
      return isEnabled;
   }

   /**
    * Same two-step gate as mail generation, using the QA chat switch, account field and default.
    */
   public static boolean isGenAiQAChatEnabled(Context ctx, Id accountId) throws Exception {
      if(!ConfigProperty.enableGenAiQAChat) return false;
      boolean isEnabled = true;
      if(isEnabled) {
         try {
            Row row =  ctx.fetch(new AclField(accountId, FieldName.AF_GENAI_QA_CHAT_ACCOUNT_LEVEL));
            isEnabled = row.getBoolean(AclField.VALUE);
         } catch (StatusException.NoData ex) {
            isEnabled = ConfigProperty.enableGenAiQAChatAccountDefault;
         }

      }
      return isEnabled;
   }

   /**
    * Any failure reading the icon, such as a missing column, is treated like an unknown icon and
    * yields null.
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
    * Queues at most one asset ingestion action per SCO, and only when QA chat is enabled for the
    * current account. Nothing is thrown to the caller; all errors are logged.
    */
   public static void createIngestionAction(Context ctx, Id scoId) {
      try {
         // Check if GenAI QA Chat is enabled before creating ingestion action
         if(!GenAIManager.isGenAiQAChatEnabled(ctx, ctx.getAccount())) {
            logger.info("GenAI: Skipping ingestion action creation as GenAI QA Chat is disabled for account {}",
                        ctx.getAccount().getDatabaseId());
            return;
         }

         try {
            // The lookup succeeding in any way means an action already exists or was not found as
            // NoData, so the method returns without inserting.
            Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_ASSET_INGESTION);
            if(actionResp == null){
               return;
            }
            return;
         }catch (StatusException.NoData e){
            Action action = new Action();
            action.set(Action.TYPE, Action.TYPE_ASSET_INGESTION);
            action.set(Action.STATUS, Action.STATUS_NEW);
            action.set(Action.ACL_ID, scoId);
            // Scheduled at the context's current date so it is due immediately, in the configured
            // builder zone, with no template.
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
    * Returns the source asset when one exists, otherwise the output asset. The result is null when
    * the SCO has no assets or has neither of these two types.
    */
   private static Row findPrimaryAsset(Context ctx, Id scoId) throws Exception{
      Map assetMap = DataManager.getScoAssets(ctx,scoId);
      if (assetMap.isEmpty()) {
         return null;
      }

      Row sourceAsset =(Row) assetMap.get(ScoAsset.TYPE_SOURCE);
      if (sourceAsset != null) {
         return sourceAsset;
      }
      // Fallback to output asset
      return (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
   }

   /**
    * Saves the content to a blog variant
    */
   private static class SaveVariant extends ActionHandler {

      public String getName() { return "save-variant"; }
      public int getUpdate() { return 1;
      }
      public long getAccess() { return 1L;
      }
      public String getModuleId() {return "SCO"; }

      /**
       * Writing a variant requires permission mask 8L on the SCO, whereas the listing handler asks
       * only for 4L.
       */
      public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
         // Permission Check
         ctx.checkPermissions(8L, req.getId(Sco.ID));

         Id accountId = ctx.getAccount();
         // Only the numeric database ids reach the storage helpers, not the Id objects.
         long scoId = req.getId(Sco.ID).getDatabaseId();
         String id = req.getString("variantId");
         String fileName = req.getString("fileName");
         String blogJson = req.getString("blogJson");
         String bannerKey = req.getString("bannerKey");

         // The request strings are passed through unchanged; nothing in this handler checks them
         // for null or format.
         saveVariant(accountId.getDatabaseId(), scoId, blogJson, fileName, id, bannerKey);
      }
   }

   /**
    * Lists all blog variants
    */
   private static class GetVariantLists extends ActionHandler {

      public String getName() { return "get-variant-list"; }
      public int getUpdate() { return 1;
      }
      public long getAccess() { return 1L;
      }
      public String getModuleId() {return "SCO"; }

      /**
       * The response always carries a row: it is empty when there is no manifest or it has no
       * "variants" object, so clients must allow for a missing "lists" value.
       */
      public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
         // Permission Check

         ctx.checkPermissions(4L, req.getId(Sco.ID));
         Id accountId = ctx.getAccount();
         Id scoId = req.getId(Sco.ID);
         // getManifestJson may return null, which is handled below instead of being treated as an
         // error.
         JSONObject metaData = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
         Row result = Row.emptyRow();
         if (metaData != null) {
            JSONObject variants = metaData.optJSONObject("variants");
            if (variants != null) {
               // The variants object is sent as a serialized JSON string, not as nested fields.
               result.set("lists", variants.toString());
            }
         }

         // Results are keyed by the handler name, "get-variant-list".
         resp.add(getName(), result);
      }
   }


   /**
    * Updates variant name
    */
   private static class RenameVariant extends ActionHandler {

      public String getName() { return "rename-variant"; }
      public int getUpdate() { return 1;
      }
      public long getAccess() { return 1L;
      }
      public String getModuleId() {return "SCO"; }

      /**
       * Renames the variant identified by the request's "id" and echoes that id back so the client
       * can match the reply.
       */
      public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
         // Permission Check
         ctx.checkPermissions(8L, req.getId(Sco.ID));

         Id accountId = ctx.getAccount();
         Id scoId = req.getId(Sco.ID);
         String id = req.getString("id");
         req.getString("fileName");
         String rename = req.getString("rename");

         renameVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), rename, id);

         Row result = Row.emptyRow();
         result.set("id", id);
         resp.add(getName(), result);
      }
   }

   /**
    * Deletes a variant
    */
   private static class DeleteVariant extends ActionHandler {

      public String getName() { return "delete-variant"; }
      public int getUpdate() { return 1;
      }
      public long getAccess() { return 1L;
      }
      public String getModuleId() {return "SCO"; }

      /**
       * Deletes the variant identified by "id" under the caller's account and SCO, then echoes the
       * id back.
       */
      public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
         // Permission Check
         ctx.checkPermissions(8L, req.getId(Sco.ID));

         Id accountId = ctx.getAccount();
         Id scoId = req.getId(Sco.ID);
         String id = req.getString("id");

         deleteVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), id);

         Row result = Row.emptyRow();
         result.set("id", id);
         resp.add(getName(), result);
      }
   }

   /**
    * Reports whether blog generation is enabled for the account
    */
   private static class BlogGenerationFeature extends ActionHandler {

      public String getName() { return "blog-generation-enabled"; }
      public int getUpdate() { return 1;
      }
      public long getAccess() { return 1L;
      }
      public String getModuleId() {return "SCO"; }

      /**
       * Reports the blog feature gate as a boolean under "enabled", evaluated through
       * isBlogGenerationEnabled for the caller's own account.
       */
      public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

         Id accountId = ctx.getAccount();
         // The permission is checked against the account id itself, because no SCO is involved.
         ctx.checkPermissions(4L, accountId);
         Row blogGenFeatureFlag = Row.emptyRow();

         blogGenFeatureFlag.set("enabled",isBlogGenerationEnabled(ctx, accountId));
         // The response key is "blog-generation", not this handler's name, so clients look it up
         // by that key.
         resp.add("blog-generation", blogGenFeatureFlag);

      }
   }

   /**
    * Receives status updates for recording chapter generation; the summary counterpart differs
    * only in the artifact type it passes.
    */
   private static class GenerateRecordingChapterStatus extends ActionHandler {

      public String getName() {
         return "genai-recording-chapter-status";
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
         // All status handling lives in handleRecordingStatusCallback; this handler only selects
         // the chapter artifact type.
         handleRecordingStatusCallback(ctx, req, resp, RECORDING_CHAPTER);
      }
   }

}
