/*
 * Keeps per-account, per-SCO JSON manifests that track generated blog variants and generated
 * mails, and exposes part of that state as dispatchable actions. Blog state lives in a manifest
 * written under "/output" whose "variants.blogs" array holds one entry per variant plus a
 * "nextCounter" that numbers new variant files. Mail state lives in a separate manifest under
 * "/mail/output" with a "mails" array and a "latest" id. Each helper does a read-modify-write: it
 * loads the manifest through getManifestJson, changes entries matched by id or type, and writes
 * the whole document back through writeS3File. The nested handlers check a permission on the
 * request's Sco id and then pass database ids and request strings to these helpers.
 */
package com.lanvadex.breeze.sco;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.UserPreference;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {
  /**
   * Keys into a generativeParam object; getName lowercases the constant, so CONTEXT becomes
   * "context" and INTENT_CTA_LINKS becomes "intent_cta_links".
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
      return this.name().toLowerCase();
    }
  }

  /**
   * Tells getManifestJson which manifest to load; getName gives the lowercased constant, for
   * example "recording_summary".
   */
  private enum ArtifactType {
    BLOG,
    MAIL,
    RECORDING_SUMMARY,
    RECORDING_CHAPTER;

    public String getName() {
      return this.name().toLowerCase();
    }
  }

  /**
   * Loads the mail manifest, or starts one with an empty "mails" array when none exists, then
   * either refreshes the first entry whose "type" equals param's type or appends a new entry with
   * a random UUID id. Either way the touched entry gets status "I" and an empty title, and
   * "latest" points at its id before the manifest is written. param must hold type, eventName,
   * recordingLinksOption and recordingViewUrl, since the strict getters throw when a key is
   * missing.
   */
  private static void createMailManifestJson(long accountId, long scoId, JSONObject param)
      throws Exception {
    JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.MAIL);
    boolean isMailEntryPresent = false;
    if (manifestJson == null) {
      manifestJson = new JSONObject();
      manifestJson.put("mails", new JSONArray());
    } else {
      // An existing manifest without a "mails" array makes getJSONArray throw here.
      JSONArray mailList = manifestJson.getJSONArray("mails");
      for (int i = 0; i < mailList.length(); i++) {
        JSONObject mailEntry = mailList.getJSONObject(i);
        // Reuse the existing entry for a mail of the same type
        if (mailEntry.getString("type").equals(param.getString("type"))) {
          mailEntry.put("name", param.getString("eventName"));
          mailEntry.put("recordingLinksOption", param.getBoolean("recordingLinksOption"));
          mailEntry.put("recordingViewUrl", param.getString("recordingViewUrl"));
          mailEntry.put("status", "I");
          mailEntry.put("createdAt", Instant.now().toEpochMilli());
          mailEntry.put("lastEditedAt", Instant.now().toEpochMilli());
          mailEntry.put("title", "");

          // A reused entry keeps its old id, so "latest" ends up naming the same id as before
          // while createdAt is reset.
          manifestJson.put("latest", mailEntry.getString("id"));
          isMailEntryPresent = true;
          break;
        }
      }
    }
    // An entry is appended only when no entry of this type was found, so this method never adds a
    // second entry for a type already listed.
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
   * Builds a new blog manifest from param alone and writes it without reading the old one,
   * replacing whatever manifest was there. It records the initial style and length, one "blogs"
   * entry and one default variant with id "-1" and version "1". That default variant gets status
   * "P" when regenerateWorkflow is set and "I" otherwise.
   */
  private static void createManifestJson(
      long accountId, long scoId, JSONObject param, boolean regenerateWorkflow) throws Exception {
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

    // The default variant counts as number 1, so the stored nextCounter is 2 and the next variant
    // queued by asyncTaskQueue becomes "variant_2.json", named "V2 ...".
    long nextCounter = 1;

    JSONObject variants = new JSONObject();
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
    defaultVariant.put(
        "fileName", getBlogName(param.getString("style"), param.getString("length")));
    defaultVariant.put("status", blogStatus);
    defaultVariant.put("style", param.getString("style"));
    defaultVariant.put("length", param.getString("length"));
    defaultVariant.put("name", param.getString("eventName"));
    defaultVariant.put("generativeParam", param.getJSONObject("generativeParam"));

    blogsLists.put(defaultVariant);

    writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
  }
  /**
   * For each of brand, product and persona, dispatches a preference update when generativeParam
   * has that key and a delete when it does not. For example {"brand":{"id":"b1"}} gives an update
   * of "brand.id" to "b1" plus deletes for "product" and "persona". A null generativeParam returns
   * before any dispatch, so no preference is changed.
   */
  private static void saveUserPreferenceBlogParam(Context ctx, JSONObject generativeParam)
      throws Exception {
    if (generativeParam == null) {
      return;
    }
    Id userId = ctx.getUser();
    List<String> blogGenParams = Arrays.asList(new String[] {"brand", "product", "persona"});
    for (String param : blogGenParams) {
      String id = "NOT_REQUIRED";
      String path = param;
      String action = "user-preference-delete";
      if (generativeParam.has(param)) {
        // The value under the key must be a JSON object, or getJSONObject throws; an object
        // without "id" stores "NOT_REQUIRED".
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
   * Works on a manifest the caller already loaded. It marks the variant with this id as status "C"
   * and clears its errorCode. It then records the variant's context value as a true flag under
   * "generatedForContext". The manifest is written even when no variant matches.
   */
  private static void updateManifestOnBlogSuccess(
      long accountId, long scoId, JSONObject manifestJson, String variantId) throws Exception {
    if (manifestJson == null) {
      return;
    }
    JSONObject variants = manifestJson.optJSONObject("variants");
    JSONArray blogsLists = variants.getJSONArray("blogs");
    JSONObject genParams = null;

    for (int i = 0; i < blogsLists.length(); i++) {
      JSONObject blog = blogsLists.getJSONObject(i);
      if (!blog.getString("id").equals(variantId)) {
        continue;
      }
      blog.put("lastEditedAt", Instant.now().toEpochMilli());
      blog.put("status", "C");
      blog.put("errorCode", "");
      genParams = blog.optJSONObject("generativeParam");
      break;
    }

    // The context string is read from generativeParam.context.context, meaning the same key is
    // used at both levels.
    if (genParams != null && genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {
      String context =
          genParams
              .getJSONObject(GenParamKeys.CONTEXT.getName())
              .optString(GenParamKeys.CONTEXT.getName());
      if (context != null) {
        // generatedForContext is created lazily, so it only appears after the first successful
        // variant that carried a context.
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
   * Only a mail whose id matches and whose status is still "I" moves to "C". It then becomes
   * "latest" and gets fresh createdAt and lastEditedAt times. A matching mail in any other status
   * is left as it is, though the manifest is still written.
   */
  private static void updateManifestOnMailSuccess(
      long accountId, long scoId, String mailId, JSONObject manifestJson) throws Exception {
    if (manifestJson == null || manifestJson.optJSONArray("mails") == null) {
      return;
    }
    JSONArray mailList = manifestJson.getJSONArray("mails");
    for (int i = 0; i < mailList.length(); i++) {
      JSONObject mail = mailList.getJSONObject(i);
      if (!mail.getString("id").equals(mailId)
          || !mail.getString("status").equals("I")) {
        continue;
      }
      mail.put("createdAt", Instant.now().toEpochMilli());
      mail.put("lastEditedAt", Instant.now().toEpochMilli());
      mail.put("status", "C");
      mail.put("errorCode", "");
      manifestJson.put("latest", mail.getString("id"));
      break;
    }
    writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
  }
  /**
   * Sets any status and error code on the variant with this id. Unlike the success path, it does
   * not check the current status, and it writes the manifest even when no id matches.
   */
  private static void updateStatusEventBlog(
      long accountId,
      long scoId,
      JSONObject manifestJson,
      String variantId,
      String status,
      String errorCode)
      throws Exception {
    if (manifestJson == null) {
      return;
    }
    JSONObject variants = manifestJson.optJSONObject("variants");
    JSONArray blogsLists = variants.getJSONArray("blogs");
    for (int i = 0; i < blogsLists.length(); i++) {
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
   * Mail counterpart of updateStatusEventBlog. It returns without writing when there is no
   * manifest or no "mails" array, and it does not touch "latest".
   */
  private static void updateStatusEventMail(
      long accountId,
      long scoId,
      JSONObject manifestJson,
      String mailId,
      String status,
      String errorCode)
      throws Exception {
    if (manifestJson == null || manifestJson.optJSONArray("mails") == null) {
      return;
    }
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
   * Returns true only when it wrote a manifest that queues work. That work is either a new async
   * variant, or the existing variant named by variantId set back to "I". It returns false when the
   * manifest or its variants object is missing, or when any variant is still in status "I".
   */
  private static boolean asyncTaskQueue(
      long accountId, long scoId, JSONObject param, String variantId) throws Exception {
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
      // The counter is bumped in memory before the checks below, so the bump is kept only on paths
      // that write the manifest, including the re-queue path for an existing variantId.
      nextCounter = variants.optLong("nextCounter");
      variants.put("nextCounter", nextCounter + 1);
    }

    JSONArray blogsLists = variants.getJSONArray("blogs");
    for (int i = 0; i < blogsLists.length(); i++) {
      JSONObject blog = blogsLists.getJSONObject(i);
      // Refuse while another variant is still being generated
      if (blog.getString("status").equals("I")) {
        return false;
      }
    }

    if (variantId != null) {
      for (int i = 0; i < blogsLists.length(); i++) {
        JSONObject blog = blogsLists.getJSONObject(i);
        if (blog.getString("id").equals(variantId)) {
          blog.put("status", "I");
          writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
          return true;
        }
      }
      return false;
    }

    // With a stored nextCounter of 3, this gives "variant_3.json", version 3 and the name "V3
    // <eventName>", and the manifest then stores 4.
    String fileName = "variant_" + nextCounter + ".json";

    JSONObject defaultVariant = new JSONObject();
    defaultVariant.put("id", UUID.randomUUID().toString());
    defaultVariant.put("version", nextCounter);
    defaultVariant.put("bannerKey", getDefaultBannerImage(scoId));
    defaultVariant.put("createdAt", Instant.now().toEpochMilli());
    defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
    defaultVariant.put("mode", "async");
    defaultVariant.put("fileName", fileName);
    defaultVariant.put("status", "I");
    defaultVariant.put("style", param.getString("style"));
    defaultVariant.put("length", param.getString("length"));
    defaultVariant.put("name", "V" + nextCounter + " " + param.getString("eventName"));
    defaultVariant.put("generativeParam", param.getJSONObject("generativeParam"));

    blogsLists.put(defaultVariant);

    writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    return true;
  }
  /**
   * Records a finished variant synchronously. It writes blogJson to a new numbered file, then
   * appends a completed entry to the manifest. The manifest must already exist, because it is used
   * without a null check.
   */
  private static void createVariant(
      long accountId,
      long scoId,
      String style,
      String length,
      String blogJson,
      String eventName,
      String mode,
      String parentId,
      String bannerKey)
      throws Exception {
    JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
    JSONObject variants = manifestJson.optJSONObject("variants");
    long nextCounter = 2;
    boolean firstVariant = true;
    // A manifest without "variants" means no variant exists yet. Numbering then starts at 2, with
    // 3 stored, and slot 1 is filled below by an entry for the original blog.
    if (variants != null) {
      nextCounter = variants.optLong("nextCounter");
      variants.put("nextCounter", nextCounter + 1);
      firstVariant = false;
    } else {
      variants = new JSONObject();
      variants.put("nextCounter", nextCounter + 1);
      variants.put("blogs", new JSONArray());
      manifestJson.put("variants", variants);
    }

    String fileName = "variant_" + nextCounter + ".json";
    // The content file is written before the manifest, so a failure on the manifest write leaves a
    // file that no entry names.
    writeS3File(accountId, scoId, "/output", fileName, blogJson);
    JSONArray blogsLists = variants.getJSONArray("blogs");
    if (firstVariant) {
      String defaultStyle = "informal";
      String defaultLength = "medium";
      // The original blog's file name is looked up with informal/medium defaults; the right side
      // of the pair is preferred and the left side is the fallback.
      Pair<String, String> blogNamePair =
          getBlogFileNameFromManifest(manifestJson, defaultStyle, defaultLength);
      String blogFileName =
          (blogNamePair.getRight() != null) ? blogNamePair.getRight() : blogNamePair.getLeft();
      JSONObject defaultVariant = new JSONObject();
      // The "-1" id and version "1" match the default variant built by createManifestJson, so both
      // paths mark the original blog the same way.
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
      defaultVariant.put("name", "V1 " + eventName);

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
    newVariant.put("name", "V" + nextCounter + " " + eventName);

    blogsLists.put(newVariant);

    writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
  }

  /**
   * Handles "create-variant": after a permission check with value 8 on the SCO, it forwards the
   * raw request strings to createVariant using database ids.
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      long scoId = req.getId(Sco.ID).getDatabaseId();
      String style = req.getString("style");
      String length = req.getString("length");
      String blogJson = req.getString("blogJson");
      String eventName = req.getString("eventName");
      String mode = req.getString("mode");
      String parentId = req.getString("parentId");
      String bannerKey = req.getString("bannerKey");
      createVariant(
          accountId.getDatabaseId(),
          scoId,
          style,
          length,
          blogJson,
          eventName,
          mode,
          parentId,
          bannerKey);
    }
  }

  /**
   * Handles "save-genaimail": saves the mail content through saveMail, then reports analytics for
   * it.
   */
  private static class SaveMail extends ActionHandler {
    public String getName() {
      return "save-genaimail";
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      Id scoId = req.getId(Sco.ID);
      String type = req.getString("type");
      String mailJson = req.getString("latestMail");
      String title = req.getString("title");
      boolean linksEnabled = req.getBoolean("recordingLinksOption");
      saveMail(accountId.getDatabaseId(), scoId.getDatabaseId(), mailJson, title, type);
      // A missing "regenerate" field counts as false instead of reaching getBoolean.
      boolean regenerate = req.contains("regenerate") && req.getBoolean("regenerate");
      sendGenerateEmailAnalytics(
          ctx,
          scoId,
          type.equals("thankyou") ? "Thankyou" : "Missed You",
          linksEnabled,
          regenerate);
    }
  }

  /**
   * Overwrites an existing variant's content. The write happens only when a variant with this id
   * exists and its recorded fileName equals the given one; otherwise an IllegalArgumentException
   * is thrown before anything is written. After the content write, the variant is marked "C" with
   * the new bannerKey and edit time.
   */
  private static void saveVariant(
      long accountId, long scoId, String blogJson, String fileName, String id, String bannerKey)
      throws Exception {
    JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);

    JSONObject variants = manifestJson.optJSONObject("variants");
    JSONArray blogsLists = variants.getJSONArray("blogs");
    JSONObject variant = null;
    for (int i = 0; i < blogsLists.length(); i++) {
      JSONObject blog = blogsLists.getJSONObject(i);
      if (blog.getString("id").equals(id)) {
        variant = blog;
        break;
      }
    }
    if (variant == null || !variant.optString("fileName").equals(fileName)) {
      throw new IllegalArgumentException("File name does not belong to variant " + id);
    }
    writeS3File(accountId, scoId, "/output", fileName, blogJson);
    variant.put("status", "C");
    variant.put("bannerKey", bannerKey);
    variant.put("lastEditedAt", Instant.now().toEpochMilli());
    writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
  }

  /**
   * Handles "save-variant", using the same permission value 8 as the other mutating actions, and
   * passes the variant id and file name to saveVariant for the ownership check.
   */
  private static class SaveVariant extends ActionHandler {
    public String getName() {
      return "save-variant";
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      long scoId = req.getId(Sco.ID).getDatabaseId();
      String id = req.getString("variantId");
      String fileName = req.getString("fileName");
      String blogJson = req.getString("blogJson");
      String bannerKey = req.getString("bannerKey");
      saveVariant(accountId.getDatabaseId(), scoId, blogJson, fileName, id, bannerKey);
    }
  }

  /**
   * Handles "get-variant-list" with permission value 4. It returns the manifest's "variants"
   * object as a JSON string under "lists", or an empty row when there is no manifest or no
   * variants.
   */
  private static class GetVariantLists extends ActionHandler {
    public String getName() {
      return "get-variant-list";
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
      ctx.checkPermissions(4L, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      Id scoId = req.getId(Sco.ID);
      JSONObject metaData =
          getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
      Row result = Row.emptyRow();
      if (metaData != null) {
        JSONObject variants = metaData.optJSONObject("variants");
        if (variants != null) {
          result.set("lists", variants.toString());
        }
      }
      // The result row is keyed by the action name, so callers read it back under
      // "get-variant-list".
      resp.add(this.getName(), result);
    }
  }

  /**
   * Renames the first variant whose id matches and writes the manifest back. An unknown id leaves
   * the names unchanged but still rewrites the file.
   */
  private static void renameVariant(long accountId, long scoId, String rename, String id)
      throws Exception {
    JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
    JSONObject variants = manifestJson.optJSONObject("variants");
    JSONArray blogsLists = variants.getJSONArray("blogs");
    for (int i = 0; i < blogsLists.length(); i++) {
      JSONObject blog = blogsLists.getJSONObject(i);
      if (blog.getString("id").equals(id)) {
        blog.put("name", rename);
        break;
      }
    }
    writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
  }

  /**
   * Handles "rename-variant" and echoes the variant id in a row keyed by the action name, so the
   * caller can match the reply to its request.
   */
  private static class RenameVariant extends ActionHandler {
    public String getName() {
      return "rename-variant";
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
      ctx.checkPermissions(8L, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      Id scoId = req.getId(Sco.ID);
      String id = req.getString("id");
      req.getString("fileName");
      String rename = req.getString("rename");
      renameVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), rename, id);
      Row result = Row.emptyRow();
      result.set("id", id);
      resp.add(this.getName(), result);
    }
  }
}
