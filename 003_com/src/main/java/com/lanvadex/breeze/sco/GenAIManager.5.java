/*
 * Serves generative-AI blog and mail artifacts for an SCO through action handlers that delete,
 * fetch or rephrase them. Blog handlers read a per-account, per-SCO manifest from getManifestJson,
 * pick an entry under "variants.blogs", load the matching file and build a response. Mail fetching
 * reads the "mails" array the same way. Deletions remove the action row and ACL fields first, then
 * call deleteS3Folder. Rephrasing sends the text to the ML backend; a static helper picks the
 * recording and caption used for generation.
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
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * getName returns the lowercase constant name, so MAIL gives "mail" and RECORDING_SUMMARY
     * gives "recording_summary"; FetchMail adds "s" to form the manifest key "mails".
     */
    private enum ArtifactType
    {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName()
        {
            return this.name().toLowerCase();
        }
    }

    /**
     * Scans the blog manifest's variants.blogs array for an entry whose id equals the given id
     * (case-sensitive) and returns the first match, or null if none matches. getJSONArray throws
     * JSONException when the blogs array is absent.
     */
    private static JSONObject getVariantMetaData(long accountId, long scoId, String id) throws Exception
    {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i = 0; i < blogsLists.length(); i++)
        {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(id))
            {
                return blog;
            }
        }
        return null;
    }

    /**
     * Deletes the blog-generation action row for the SCO, then the two blog-generation ACL fields.
     * Each AclField is built from the SCO id, the field name and the value "true" before it is
     * passed to ctx.delete. Any exception goes to the caller, so a failure stops the later
     * deletes.
     */
    private static void deleteBlog(Context ctx, long accountId, Id scoId) throws Exception
    {
        logger.info("BlogGen: zone:{} account:{} sco:{}. deleteBlog from DB called.", ConfigProperty.builderZone, accountId, scoId.getDatabaseId());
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
        logger.info("BlogGen: zone:{} account:{} sco:{}. deleteBlog from DB successful", ConfigProperty.builderZone, accountId, scoId.getDatabaseId());
    }

    /**
     * Deletes the generated mail for an SCO: the mail-generation action row, then the S3 folder.
     * The caller needs permission 8 on the SCO. Failures after the permission check are caught, so
     * the response always carries a "success" flag instead of an error.
     */
    public static class DeleteGenAIMail extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "delete-genai-mail";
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
            Id scoId = req.getId(Sco.ID);
            // The permission check sits outside the try, so a refused permission reaches the
            // caller as an exception rather than as success false.
            ctx.checkPermissions(8L, scoId);
            boolean result = false;
            try
            {
                Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
                Id actionId = actionResp.getId(Action.ID);
                Action action = new Action(actionId);
                ctx.delete(action);
                // Runs only after the action row is deleted. Passes false here, while DeleteBlog
                // passes true.
                deleteS3Folder(ctx.getAccount().getDatabaseId(), scoId.getDatabaseId(), false);
                result = true;
            }
            catch (Exception e)
            {
                // A failed action lookup, row delete or S3 removal all lead here; result stays
                // false and the response is still added below.
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed to delete mail for sco", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
            resp.add(getName(), Row.emptyRow().set("success", result));
        }
    }

    /**
     * Deletes the blog records from the database and then the S3 folder. It returns a success flag
     * and a message either way; if the database step throws, the S3 delete is never attempted.
     */
    public static class DeleteBlog extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "delete-blog";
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
            // The permission check happens before the try, so a permission failure propagates
            // instead of producing the "could not be deleted" response.
            ctx.checkPermissions(8L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            Row result = Row.emptyRow();
            try
            {
                deleteBlog(ctx, accountId.getDatabaseId(), eventScoId);
                logger.info("GenAI: zone:{} account:{} sco:{}. Trying to delete from S3", ConfigProperty.builderZone, accountId.getDatabaseId(), eventScoId.getDatabaseId());
                deleteS3Folder(accountId.getDatabaseId(), eventScoId.getDatabaseId(), true);
                result.set("success", true);
                result.set("message", "Blog deleted successfully from DB and S3");
                resp.add(getName(), result);
            }
            catch (Exception e)
            {
                logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to delete blog for sco", ConfigProperty.builderZone, accountId.getDatabaseId(), eventScoId.getDatabaseId());
                result.set("success", false);
                result.set("message", "Blog could not be deleted");
                resp.add(getName(), result);
            }
        }
    }

    /**
     * Rebuilds variants.blogs without the entry whose id matches, then writes the manifest back to
     * "/output". After that, it deletes the removed variant's file if the file name starts with
     * "variant_". If no id matches, the same manifest is written back and no file is deleted.
     */
    private static void deleteVariant(long accountId, long scoId, String id) throws Exception
    {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        JSONArray updatedBlogs = new JSONArray();
        String fileName = null;
        for (int i = 0; i < blogsLists.length(); i++)
        {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (!blog.getString("id").equals(id))
            {
                updatedBlogs.put(blog);
            }
            else
            {
                // If several entries share the id, all are dropped and the file name of the last
                // one is the one kept for deletion.
                fileName = blog.getString("fileName");
            }
        }
        // variants is the object held inside manifestJson, so replacing its array here changes
        // what manifestJson.toString() writes next.
        variants.put("blogs", updatedBlogs);
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
        //delete the variant file from output bucket
        if (fileName != null && fileName.startsWith("variant_"))
        {
            try
            {
                // The manifest is already rewritten at this point, so a file-deletion error is
                // only logged and does not undo the manifest change.
                deleteS3File(accountId, scoId, "/output", fileName, "genAssets/");
            }
            catch (Exception e)
            {
                logger.error("BlogGen: S3 Error in deleting file.", e);
            }
        }

    }

    /**
     * Deletes one blog variant chosen by the request's "id" parameter and echoes that id back.
     * Unlike DeleteBlog, exceptions from deleteVariant reach the caller unhandled.
     */
    private static class DeleteVariant extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "delete-variant";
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
     * Returns one blog variant's content with its metadata. The caller must be logged in and hold
     * permission 4. With an "id" parameter, the variant fields come from the request; without it,
     * the completed variant with the highest version in the manifest is chosen.
     */
    private static class FetchVariant extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "fetch-variant";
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
            if (!ctx.isLoggedIn())
            {
                throw new StatusException.NoAccess.NoLogin();
            }
            ctx.checkPermissions(4L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            // titleName starts empty so the request-driven branch has a value when the manifest
            // lookup below finds no entry.
            String style, length, fileName, id, titleName = "";
            if (req.contains("id"))
            {
                style = req.getString("style");
                length = req.getString("length");
                fileName = req.getString("fileName");
                id = req.getString("id");
                // The requested file name goes straight to getBlogJson, so any value with a slash,
                // a backslash, "." or ".." is refused before use.
                if (!isPlainFileName(fileName))
                {
                    logger.error("BlogGen: fetch-variant, invalid file name requested.");
                    throw new StatusException.InternalError(null);
                }
            }
            else
            {
                // Without an id the caller gives no file name, so the manifest is the only source
                // of the variant to load.
                JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
                if (manifestJson == null)
                {
                    logger.error("BlogGen: fetch-variant, failed to fetch manifest file.");
                    throw new StatusException.InternalError(null);
                }
                JSONObject variants = manifestJson.optJSONObject("variants");
                JSONArray blogsLists = variants.getJSONArray("blogs");
                JSONObject variantInfo = null;
                long version = 0;
                for (int i = 0; i < blogsLists.length(); i++)
                {
                    JSONObject blog = blogsLists.getJSONObject(i);
                    // Keeps only variants with status "C" and a version strictly above the best so
                    // far. Starting from 0 means versions of 0 or less are never chosen. Example:
                    // versions 1 (C), 3 (P), 2 (C) select version 2; a tie keeps the earlier
                    // entry.
                    if (blog.getLong("version") > version && blog.getString("status").equals("C"))
                    {
                        variantInfo = blog;
                        version = blog.getLong("version");
                    }
                }
                if (variantInfo == null)
                {
                    logger.error("BlogGen: fetch-variant, no completed variant in manifest.");
                    throw new StatusException.InternalError(null);
                }
                style = variantInfo.getString("style");
                length = variantInfo.getString("length");
                fileName = variantInfo.getString("fileName");
                id = variantInfo.getString("id");
                titleName = variantInfo.getString("name");
            }
            File blogFile = getBlogJson(accountId.getDatabaseId(), scoId.getDatabaseId(), fileName);
            // The blog file is read whole as UTF-8 and parsed as a JSON object below, so a file
            // that is not valid JSON fails the request.
            String blogContent = new String(Files.readAllBytes(Paths.get(blogFile.getPath())), StandardCharsets.UTF_8);
            JSONObject blogMetadata = new JSONObject();
            blogMetadata.put("file", fileName);
            blogMetadata.put("length", length);
            blogMetadata.put("style", style);
            blogMetadata.put("id", id);
            // The manifest is read again here so both branches get generativeParam and the event
            // name by id. In the request-driven branch this is the only place the title is set.
            JSONObject blogParam = getVariantMetaData(accountId.getDatabaseId(), scoId.getDatabaseId(), id);
            if (blogParam != null && blogParam.optJSONObject("generativeParam") != null)
            {
                blogMetadata.put("generativeParam", blogParam.getJSONObject("generativeParam"));
            }
            if (blogParam != null)
            {
                // getString throws if the matched entry has no "name", even though the title has a
                // default.
                titleName = blogParam.getString("name");
            }
            blogMetadata.put("eventTitleName", titleName);
            // The left side of the pair holds the blog content and the right side the metadata;
            // prepareBlogResponse builds the returned row from both.
            Pair<JSONObject, JSONObject> blogPair = Pair.of(new JSONObject(blogContent), blogMetadata);
            Row result = prepareBlogResponse(ctx, accountId, scoId, blogPair);
            resp.add("blogResponse", result);
        }
    }

    /**
     * Returns the latest generated mail and its settings for an SCO. The caller must be logged in
     * and hold permission 4. The manifest's "latest" id picks the entry in "mails", whose type and
     * edited flag name the file to load.
     */
    private static class FetchMail extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "fetch-genaimail";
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
            if (!ctx.isLoggedIn())
            {
                throw new StatusException.NoAccess.NoLogin();
            }
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(4L, scoId);
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
            // A missing manifest and a manifest without a "mails" array are both treated as an
            // internal error.
            if (manifestJson == null || manifestJson.optJSONArray(ArtifactType.MAIL.getName() + "s") == null)
            {
                logger.error("GenAI: fetch-genaimail, failed to fetch manifest file or no mails in manifest.");
                throw new StatusException.InternalError(null);
            }
            String latest = manifestJson.optString("latest", "");
            JSONArray mailList = manifestJson.getJSONArray(ArtifactType.MAIL.getName() + "s");
            JSONObject metadata = null;
            // Stops at the first mail whose id equals the latest id, so duplicate ids resolve to
            // the earliest entry.
            for (int i = 0; i < mailList.length(); i++)
            {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("id").equals(latest))
                {
                    metadata = mail;
                    break;
                }
            }
            if (metadata == null)
            {
                logger.error("GenAI: fetch-genaimail, failed to fetch mail metadata.");
                throw new StatusException.InternalError(null);
            }
            // These four fields are required: getString and getBoolean throw when they are
            // missing. edited and title fall back to false and an empty string.
            String type = metadata.getString("type");
            boolean recordingLinksOption = metadata.getBoolean("recordingLinksOption");
            String recordingViewUrl = metadata.getString("recordingViewUrl");
            String eventTitle = metadata.getString("name");
            boolean edited = metadata.optBoolean("edited", false);
            String title = metadata.optString("title", "");
            // With edited true, getMailName can choose a different file from the same type.
            String fileName = getMailName(type, edited);
            JSONObject mailJson = getMailJson(accountId.getDatabaseId(), scoId.getDatabaseId(), fileName);
            // A missing mail file does not fail the request; the response then carries an empty
            // JSON object as latestMail.
            if (mailJson == null)
            {
                mailJson = new JSONObject();
                logger.error("GenAI: fetch-genaimail, failed to fetch mail file.");
            }
            Row result = Row.emptyRow();
            result.set("isMarketoAccount", AccountManager.isMarketoAccount(ctx, accountId));
            result.set("eventTitle", eventTitle);
            result.set("type", type);
            // title is added only when it holds something other than whitespace, so the response
            // may lack the key.
            if (title != null && !title.trim().isEmpty())
            {
                result.set("title", title);
            }
            result.set("recordingLinksOption", recordingLinksOption);
            result.set("recordingViewUrl", recordingViewUrl);
            result.set("edited", edited);
            result.set("latestMail", mailJson.toString());
            resp.add("response", result);
        }
    }

    /**
     * Sends a piece of blog text to the ML backend's /rephrase endpoint and returns the raw reply.
     * The caller must hold permission 8. The request must carry non-blank "text" plus a non-blank
     * "prompt" or "type"; an optional "sectionId" is echoed back.
     */
    private static class RephraseBlogContent extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "rephrase-blog-content";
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
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, scoId);
            String sectionId = null;
            try
            {
                // req.getString throws when the parameter is absent, so each optional parameter is
                // read in its own try and stays null if missing.
                sectionId = req.getString("sectionId");
            }
            catch (Exception e)
            {
                //do nothing
            }
            // "text" is not wrapped in a try, so a missing parameter throws at once;
            // whitespace-only text is trimmed to empty and rejected next.
            String text = req.getString("text").trim();
            if (text.isEmpty())
            {
                // This is thrown before the outer try, so it reaches the caller as a Missing error
                // rather than being wrapped as InternalError.
                throw new StatusException.Invalid.Missing("text", 0);
            }
            String prompt = null;
            String type = null;
            try
            {
                prompt = req.getString("prompt");
            }
            catch (Exception e)
            {
                //do nothing
            }
            try
            {
                type = req.getString("type");
            }
            catch (Exception e)
            {
                //do nothing
            }
            try
            {
                JSONObject dataObj = new JSONObject();
                dataObj.put("text", text);
                // A non-blank prompt wins over type, and only one of them is sent. With neither,
                // the plain Exception is wrapped into InternalError by the catch below.
                if (prompt != null && !prompt.trim().isEmpty())
                {
                    dataObj.put("prompt", prompt);
                }
                else if (type != null && !type.trim().isEmpty())
                {
                    dataObj.put("type", type);
                }
                else
                {
                    throw new Exception("One of prompt or type should be specified.");
                }
                String jsonString = dataObj.toString();
                // The JSON is encoded to UTF-8 bytes explicitly, matching the charset in the
                // Content-Type header, so non-ASCII text keeps its encoding.
                byte[] utf8Bytes = jsonString.getBytes(StandardCharsets.UTF_8);
                HttpEntity entity = new ByteArrayEntity(utf8Bytes);
                String rephraseUrl = ConfigProperty.mlBackendUrl + "/rephrase";
                final HttpPost httpPost = new HttpPost(rephraseUrl);
                httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
                httpPost.setHeader("Authorization", "Bearer " + getJwtTokenForGenAIResponse(ctx, scoId));
                httpPost.setEntity(entity);
                // Connecting may take up to 5 seconds and each wait for data up to 30 seconds
                // before the call fails with an exception.
                RequestConfig requestConfig = RequestConfig.custom()
                        .setConnectTimeout(5000)
                        .setSocketTimeout(30000)
                        .build();
                // A new client is built for each call; try-with-resources closes the response and
                // then the client, even when the status check throws.
                try (final CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                     final CloseableHttpResponse queryResp = httpClient.execute(httpPost))
                {
                    String response = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    Element responseElement = new Element("response");
                    responseElement.addContent(response);
                    // The body is added to the response before the status is checked, so error
                    // replies are added too, just before the exception.
                    resp.add(responseElement);
                    if (sectionId != null) {
                        Element sectionElement = new Element("sectionId");
                        sectionElement.addContent(sectionId);
                        resp.add(sectionElement);
                    }
                    int statusCode = queryResp.getStatusLine().getStatusCode();
                    // Only statuses 200 to 299 inclusive count as success; anything else is logged
                    // with the body.
                    if (statusCode < 200 || statusCode > 299)
                    {
                        logger.error("BlogGen: Error calling blog gen rephrase api: " + response);
                        throw new StatusException.InternalError(null);
                    }
                }
            }
            catch (Exception ex)
            {
                // Every failure inside the try, including the InternalError thrown for a bad
                // status, is wrapped again here as InternalError.
                throw new StatusException.InternalError(ex);
            }
        }
    }

    /**
     * True only for a non-null, non-empty name other than "." and ".." with no forward or back
     * slash. Example: "variant_2.json" passes; "../a.json" and "a/b" fail.
     */
    private static boolean isPlainFileName(String name)
    {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Chooses the recording and caption to use for generation from a list of content entries.
     * Entries created outside the SCO's time window are dropped, and recordings and captions are
     * grouped by sco-id. The result is the longest recording of 15 minutes to 2 hours that has a
     * caption with the same sco-id. Both sides of the pair are null when none qualifies.
     */
    private static Pair<Object, Object> getRecordingAndTranscriptForGenAI(Context ctx, Id scoId, Object[] contents) throws Exception
    {
        Row scoInfo = ctx.fetch(new Sco(scoId));
        final Instant beginTime = ZonedDateTime.parse(scoInfo.getString("date-begin")).toInstant();
        final Instant endTime = ZonedDateTime.parse(scoInfo.getString("date-end")).toInstant();
        logger.info("GenAI: getRecordingAndTranscriptForGenAI sco {}, date-begin: {} and date-end {}", scoId.getDatabaseId(), scoInfo.getString("date-begin"), scoInfo.getString("date-end"));
        Map<String, Object> recordingList = new HashMap<>();
        Map<String, Object> transcriptList = new HashMap<>();
        // Each entry must be a map with string "sco-id", "type" and "date-created" values;
        // anything else fails the cast or the date parse.
        for (Object entry : contents)
        {
            final Map<?, ?> content = (Map<?, ?>) entry;
            final String contentSco = (String) content.get("sco-id");
            final String type = (String) content.get("type");
            final String dateCreated = (String) content.get("date-created");
            final Instant contentCreationTime = ZonedDateTime.parse(dateCreated).toInstant();
            // The window runs from 900 seconds before date-begin to date-end, with both ends
            // included. Example: begin 10:00 and end 11:00 accept 09:45:00 and 11:00:00 but reject
            // 09:44:59.
            if (!(contentCreationTime.isBefore(beginTime.minusSeconds(900)) || contentCreationTime.isAfter(endTime)))
            {
                // Type matching ignores case here, while the logging branch below uses an exact
                // match, so only exactly named recordings are logged as ignored.
                if (type.equalsIgnoreCase(FileType.RECORDING.getName()))
                {
                    // Keyed by sco-id, so a later entry with the same sco-id replaces an earlier
                    // one in either map.
                    recordingList.put(contentSco, entry);
                }
                else if (type.equalsIgnoreCase(FileType.CAPTION.getName()))
                {
                    transcriptList.put(contentSco, entry);
                }
            }
            else if (Objects.equals(type, FileType.RECORDING.getName()))
            {
                logger.info("BlogGen: Ignoring recording: {} created: {}", contentSco, dateCreated);
            }
        }
        logger.info("GenAI: recording count to process: {}", recordingList.size());
        long maxDurationMs = 0;
        Object recordingObj = null;
        Object transcriptObj = null;
        for (Map.Entry<String, Object> entry : recordingList.entrySet())
        {
            final Map<?, ?> recording = (Map<?, ?>) entry.getValue();
            final long durationMs;
            // The edited duration takes precedence over the plain duration; with neither, the
            // duration is 0 and the recording can never qualify.
            if (recording.containsKey("recording-edited-duration") && recording.get("recording-edited-duration") != null)
            {
                // Duration given as hours:minutes:seconds
                String durationStr = (String) recording.get("recording-edited-duration");
                // Expects exactly hours:minutes:seconds. Example: "01:30:05" gives 3600000 +
                // 1800000 + 5000 = 5405000 ms. A missing part throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = durationStr.split(":");
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                int seconds = Integer.parseInt(parts[2]);
                durationMs = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes)
                        + TimeUnit.SECONDS.toMillis(seconds);
            }
            else if (recording.containsKey("duration") && recording.get("duration") != null)
            {
                // The plain duration is a seconds string, so "1800" becomes 1800000 ms.
                durationMs = Long.parseLong((String) recording.get("duration")) * 1000;
            }
            else
            {
                durationMs = 0;
            }
            // 900000 ms is 15 minutes and 7200000 ms is 2 hours, both included. Example: 50-minute
            // and 3-hour recordings select the 50-minute one. On equal durations the first in
            // HashMap order is kept, and that order is unspecified.
            if (durationMs > maxDurationMs && durationMs >= 900000 && durationMs <= 7200000)
            {
                // A recording with no caption of the same sco-id is skipped even when it is the
                // longest, and it does not raise maxDurationMs.
                if (transcriptList.containsKey(entry.getKey()))
                {
                    maxDurationMs = durationMs;
                    recordingObj = entry.getValue();
                    transcriptObj = transcriptList.get(entry.getKey());
                }
            }
        }
        return Pair.of(recordingObj, transcriptObj);
    }

}
