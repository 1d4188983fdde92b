package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {
  private static final Logger logger = LogManager.getLogger(GenAIManager.class);

  // GenAI error codes that will prefix with respective errors
  private enum GenAIErrors {
    /**
     * The two category codes are compared against the first three characters of a callback error
     * code. The specific codes below all begin with the client category "400".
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

  private enum ArtifactType {
    BLOG,
    MAIL,
    RECORDING_SUMMARY,
    RECORDING_CHAPTER;

    public String getName() {
      // Gives the lowercase enum name, for example RECORDING_SUMMARY becomes "recording_summary".
      return name().toLowerCase();
    }
  }

  /**
   * Moves a GenAI action to retry once no callback has arrived within the configured timeout.
   * Asset ingestion uses its own timeout value; every other type uses the blog timeout.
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

      // The configured timeout is in seconds and the difference is in milliseconds, so a timeout
      // of 900 allows 900000 ms since the action was last modified.
      if (timeDiffInMillis > timeout * 1000L) {
        logger.error("GenAI: zone:{} account:{} sco:{}. Timeout exceeded in checkGenAIGenerationCallbackTimeout.",
            ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventSco.getDatabaseId());
        updateActionStatusOnError(ctx, eventSco, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(),
            actionType);
        // Asset ingestion has no manifest entry to mark, so only the other action types get the
        // retry status "R" written to the manifest.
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
    try {
      // The random UUID gives each callback its own folder, so two callbacks for the same sco
      // never unzip into the same place. The delete before mkdir makes sure the folder starts out
      // new.
      File tmpFolder = new File(ConfigProperty.contentTempPath + "/blog_" + scoId + "_" + UUID.randomUUID());
      tmpFolder.delete();
      tmpFolder.mkdir();
      tmpFolder.deleteOnExit();
      // Variant id "-1" is the main blog, and all its generated assets are copied. Any other id
      // only replaces that variant's single blog file.
      if (Objects.equals(variantId, "-1")) {
        File outputZip = readS3File(accountId, scoId, "/output", "assets.zip", "genAssets/");
        ShellUtil.unzip(outputZip, tmpFolder, false);
        File unzippedFolder = new File(tmpFolder.getPath());
        writeS3Folder(accountId, scoId, "/output", unzippedFolder, "genAssets/");
      } else {
        File outputZip = readS3File(accountId, scoId, "/output", "assets.zip", "genAssets/");
        ShellUtil.unzip(outputZip, tmpFolder, false);
        File unzippedFolder = new File(tmpFolder.getPath());
        JSONObject manifestJSON = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject blogMeta = getVariantMetadataFromManifest(manifestJSON, variantId);
        String fileName = blogMeta.getString("fileName");
        // Inside the zip the variant's blog is found by style and length. It is uploaded under the
        // file name the manifest holds for that variant, not under the name it had in the zip.
        String contents = new String(Files.readAllBytes(Paths.get(unzippedFolder + "/"
            + getBlogName(style, length))), StandardCharsets.UTF_8);
        writeS3File(accountId, scoId, "/output", fileName, contents);
      }
      return true;
    } catch (Exception e) {
      // Any failure while reading, unzipping or uploading returns false. The caller then only logs
      // it and leaves the action in progress.
      return false;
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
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

      // Only a callback for an action that is still in progress changes state. Late or repeated
      // callbacks are just logged, and they still get the same empty response.
      if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
        String cbStatus = req.getString("status");
        logger.info("BlogGen: Received status code: {}", cbStatus);

        if (Objects.equals(cbStatus, "False")) {
          String cbMessage = req.getString("message");
          String cbErrorCode = req.getString("error_code");
          // The first three characters of the callback error code pick the category. For example,
          // "5001234" gives "500", which is retryable. Any other prefix, such as "400" from
          // "4008001", is a final error. The code must be at least three characters long, or
          // substring throws.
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
            // A client-side failure is final, so the variant entry is dropped instead of being
            // marked "R" for retry.
            deleteVariant(accountId, sco, variantId);
          }
        } else if (Objects.equals(cbStatus, "True")
            && processOutputZip(accountId, sco, style, length, variantId)) {
          // After processing the blog sucessfully, update status in the acl and action fields
          JSONObject manifestJson = getManifestJson(accountId, sco, ArtifactType.BLOG);
          // The manifest is updated and analytics sent before the action is marked complete. If an
          // exception is thrown before ctx.update, the action stays in progress.
          updateManifestOnBlogSuccess(accountId, sco, manifestJson, variantId);
          sendGenerateBlogAnalytics(ctx, actionId, manifestJson, variantId);
          Action action = new Action(actionId);
          action.set(Action.STATUS, Action.STATUS_COMPLETE);
          action.set(Action.DATE_COMPLETED, ctx.getDate());
          action.setNull(Action.BODY);
          ctx.update(action);
          // This flag is keyed by the calling user's id, not the sco, and records that this user
          // has used blog generation.
          AclField field = new AclField();
          field.set(AclField.ID, loggedInUserId);
          field.set(AclField.FIELD_ID, FieldName.AF_BLOG_GENERATION_USER_USED);
          field.set(AclField.VALUE, "true");
          ctx.update(field);
          // The notification goes to the sco's owner, who may not be the user who made the
          // callback.
          sendBlogGenEmail(ctx, scoId, aclSco.getId(Acl.OWNER_PRINCIPAL_ID));
          // Generating the main blog ("-1") resets the variant counter to 0. Each later variant
          // adds one, so a stored value of 2 becomes 3.
          if (variantId.equals("-1")) {
            AclField aclField = new AclField(scoId, FieldName.AF_BLOG_GENERATION_VARIANT);
            aclField.set(AclField.VALUE, 0L);
            ctx.update(aclField);
          } else {
            // The stored count is read before it is written back plus one. Two variant callbacks
            // running at the same time can both read the same value.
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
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
          // Mail errors use the same category rule as blogs, but a client error deletes nothing.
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

  private static void sendGenerateBlogAnalytics(Context ctx, Id actionId, JSONObject manifest,
                                                String variantId) throws Exception {
    try {
      // Track the generation event in the analytics tracker
      Action action = new Action(actionId);
      Row resp = ctx.fetch(action);
      Date scheduleDate = resp.getDate(Action.DATE_MODIFIED);
      Date currentDate = ctx.getDate();

      // The elapsed time since the action was last modified is taken as an absolute value, so a
      // clock that runs behind never reports a negative duration.
      long diffInMillies = Math.abs(currentDate.getTime() - scheduleDate.getTime());

      JSONObject blogMeta = getVariantMetadataFromManifest(manifest, variantId);
      // If the variant has no generativeParam, the calls below throw. The empty catch then skips
      // analytics without failing the callback.
      JSONObject generativeParam = blogMeta.optJSONObject("generativeParam");
      String msg = "Generate Variant";
      // Evar8 tells a first blog apart from a variant, because both are tracked under the same
      // event.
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      long scoId = req.getId(Sco.ID).getDatabaseId();
      String id = req.contains("id") ? req.getString("id") : null;
      JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId,
          ArtifactType.BLOG);
      if (manifestJson != null) {
        JSONObject variants = manifestJson.optJSONObject("variants");

        JSONArray blogsLists = variants.getJSONArray("blogs");
        JSONObject variantInfo = null;
        // Picks the first blog whose status is "R". When an id is given, that blog's id must also
        // match. Only one entry is retried per call.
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
          // The main blog is sent as a new generation and any other variant as a regeneration,
          // with its stored style, length and generativeParam.
          aReq.set("regenerate", Objects.equals(variantId, "-1") ? "false" : "true");
          aReq.set("generativeParam",
              variantInfo.optJSONObject("generativeParam").toString());

          ActionResponse aResp = new ActionResponse();
          // Reuses the generate-blog action, so a retry goes through the same checks and
          // scheduling as the first request. Its "generateBlog" row is passed back to the caller
          // as it is.
          ctx.dispatch("generate-blog", aReq, aResp);

          Row triggered = (Row) aResp.getResponse("generateBlog");
          resp.add("retryBlogGeneration", triggered);
          return;
        }
      }
      // With no manifest, or no retryable entry, the caller gets triggered=false and nothing is
      // dispatched.
      Row retryBlog = Row.emptyRow();
      retryBlog.set("triggered", false);
      resp.add("retryBlogGeneration", retryBlog);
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
      Id accountId = ctx.getAccount();
      Row blogGenFeatureFlag = Row.emptyRow();
      blogGenFeatureFlag.set("enabled", isBlogGenerationEnabled(ctx, accountId));
      resp.add("blog-generation", blogGenFeatureFlag);
    }
  }
}
