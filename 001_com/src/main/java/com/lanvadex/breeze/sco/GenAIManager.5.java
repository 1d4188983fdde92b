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

public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            // Yields the lower-case constant name, e.g. RECORDING_SUMMARY gives
            // "recording_summary".
            return this.name().toLowerCase();
        }
    }

    private static void deleteBlog(Context ctx, long accountId, Id scoId) throws Exception {
        logger.info("BlogGen: zone:{} account:{} sco:{}. deleteBlog from DB called.",
                ConfigProperty.builderZone, accountId, scoId.getDatabaseId());
        // Removes the blog-generation action and two ACL field rows. Each row is matched by sco
        // id, field id and the value "true".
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
            // Deleting and rephrasing check permission 8 on the sco, while fetching and variant
            // deletion check 4.
            ctx.checkPermissions(8L, scoId);
            boolean result = false;
            try {
                Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
                Id actionId = actionResp.getId(Action.ID);
                Action action = new Action(actionId);
                ctx.delete(action);
                // The action row is deleted before the S3 folder. Any failure in either step is
                // caught and reported as success=false instead of propagating.
                deleteS3Folder(ctx.getAccount().getDatabaseId(), scoId.getDatabaseId(), false);
                result = true;
            } catch (Exception e) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed to delete mail for sco",
                        ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
            resp.add(getName(), Row.emptyRow().set("success", result));
        }
    }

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
            ctx.checkPermissions(8L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            Row result = Row.emptyRow();
            try {
                deleteBlog(ctx, accountId.getDatabaseId(), eventScoId);
                logger.info("GenAI: zone:{} account:{} sco:{}. Trying to delete from S3",
                        ConfigProperty.builderZone, accountId.getDatabaseId(), eventScoId.getDatabaseId());
                // DB rows are removed first, then the S3 folder. The flag is true here and false
                // in the mail delete. An exception from either step becomes success=false with a
                // message, not an error status.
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

    private static void deleteVariant (long accountId, long scoId, String id) throws Exception{
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        JSONArray updatedBlogs = new JSONArray();
        String fileName = null;
        for (int i = 0; i < blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            // Every entry with a matching id is dropped. If several match, fileName holds the last
            // one's name.
            if (!blog.getString("id").equals(id))
                updatedBlogs.put(blog);
            else
                fileName = blog.getString("fileName");
        }
        // The manifest is rewritten before the file is deleted. If the S3 delete then fails, the
        // variant is already gone from the manifest and the error is only logged.
        variants.put("blogs", updatedBlogs);
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
        // Only files whose names start with "variant_" are removed from storage. Any other file a
        // removed entry pointed to is left in place.
        if(fileName != null && fileName.startsWith("variant_")){
            try{
                deleteS3File(accountId, scoId, "/output", fileName, "genAssets/");
            } catch(Exception e){
                logger.error("BlogGen: S3 Error in deleting file.", e);
            }
        }
    }

    private static class DeleteVariant extends ActionHandler{
        @Override
        public String getName(){
            return "delete-variant";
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
            ctx.checkPermissions(4L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String id = req.getString("id");
            deleteVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), id);
            Row result = Row.emptyRow();
            result.set("id", id);
            resp.add(getName(), result);
        }
    }

    private static boolean isPlainFileName(String fileName) {
        if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
            return false;
        if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0)
            return false;
        // A final check after the explicit rejections: the name must equal its own last path
        // component. The name is later used to locate a file on disk, so it must not point into
        // another directory.
        return new File(fileName).getName().equals(fileName);
    }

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
            ctx.checkPermissions(4L, req.getId(Sco.ID));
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
                // In this branch the file name comes from the request rather than the manifest. It
                // is validated here before any file is read.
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
                    // Only variants with status "C" count. Because the running version starts at
                    // 0, a variant must have a version of at least 1 to be chosen.
                    if(blog.getLong("version") > version && blog.getString("status").equals("C")){
                        variantInfo = blog;
                        version = blog.getLong("version");
                    }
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
            JSONObject blogParam = GenAIManager.getVariantMetaData(accountId.getDatabaseId(), scoId.getDatabaseId(), id);
            if(blogParam != null && blogParam.optJSONObject("generativeParam") != null)
                blogMetadata.put("generativeParam", blogParam.getJSONObject("generativeParam"));
            // When variant metadata exists, its name overrides the title taken from the manifest.
            // Otherwise the title stays empty in the request-supplied branch.
            if(blogParam != null){
                titleName = blogParam.getString("name");
            }
            blogMetadata.put("eventTitleName", titleName);
            Pair<JSONObject, JSONObject> blogPair = Pair.of(new JSONObject(blogContent), blogMetadata);
            Row result = prepareBlogResponse(ctx, accountId, scoId, blogPair);
            resp.add("blogResponse", result);
        }
    }
    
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
            ctx.checkPermissions(4L, scoId);
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
            if (manifestJson == null || manifestJson.optJSONArray("mails") == null ) {
                logger.error("GenAI: fetch-genaimail, failed to fetch manifest file or no mails in manifest.");
                throw new StatusException.InternalError(null);
            }
            // An absent "latest" becomes "". If no mail entry carries that id, the request fails
            // below.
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
            // A missing mail file is not fatal. The response then carries an empty JSON object as
            // latestMail.
            if (mailJson == null) {
                mailJson = new JSONObject();
                logger.error("GenAI: fetch-genaimail, failed to fetch mail file.");
            }
            Row result = Row.emptyRow();
            result.set("isMarketoAccount", AccountManager.isMarketoAccount(ctx,accountId));
            result.set("eventTitle", eventTitle);
            result.set("type", type);
            // The title is sent only when it holds something other than whitespace.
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
            ctx.checkPermissions(8L, scoId);

            String sectionId = null;
            try {
                // A missing sectionId throws, and that is ignored here. The sectionId element is
                // then sent only when one was supplied.
                sectionId = req.getString("sectionId");
            } catch (Exception e) {
                // optional parameter
            }

            // Whitespace is trimmed first, so text made only of blanks is reported as missing.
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
                // A non-blank prompt wins over type. If neither is given, the request fails, and
                // the outer catch turns that into an InternalError.
                if (prompt != null && !prompt.trim().isEmpty()) {
                    dataObj.put("prompt", prompt);
                } else if (type != null && !type.trim().isEmpty()) {
                    dataObj.put("type", type);
                } else {
                    throw new Exception("One of prompt or type should be specified.");
                }

                String jsonString = dataObj.toString();
                byte[] utf8Bytes = jsonString.getBytes(StandardCharsets.UTF_8);
                HttpEntity entity = new ByteArrayEntity(utf8Bytes);
                String rephraseUrl = ConfigProperty.mlBackendUrl + "/rephrase";
                HttpPost httpPost = new HttpPost(rephraseUrl);
                httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
                httpPost.setHeader("Authorization", "Bearer " + getJwtTokenForGenAIResponse(ctx, scoId));
                httpPost.setEntity(entity);
                // Connection attempts time out after 5 s and waiting for response data after 30 s.
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();

                try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                     CloseableHttpResponse queryResp = httpClient.execute(httpPost)){

                    // The body is added to the response before the status is checked, so on a
                    // non-2xx status it is logged and then an InternalError is thrown.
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
                // Every failure, including the StatusException raised above, is rewrapped as
                // InternalError.
                throw new StatusException.InternalError(e);
            }
        }
    }

    private static Pair<Object, Object> getRecordingAndTranscriptForGenAI(Context ctx, Id scoId, Object[] contents) throws Exception {

        Row scoInfo = ctx.fetch(new Sco(scoId));
        // Only content created from 15 minutes (900 s) before date-begin up to date-end is
        // considered. Content created exactly at either bound is kept, since both checks are
        // strict.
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
            if (contentCreationTime.isBefore(beginTime.minusSeconds(900L)) ||
                    contentCreationTime.isAfter(endTime)) {
                // Ignore content created before the event start (minus a grace period) or after the event end.
                if (Objects.equals(type, FileType.RECORDING.getName()))
                    logger.info("BlogGen: Ignoring recording: {} created: {}", id, dateCreated);
                continue;
            }
            if (type.equalsIgnoreCase(FileType.RECORDING.getName())) {
                // Entries are keyed by sco-id. A later entry with the same id replaces an earlier
                // one.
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
            // An edited duration takes precedence over the raw one. It is read as
            // hours:minutes:seconds, e.g. "1:02:03" gives 3723000 ms.
            if(recording.containsKey("recording-edited-duration") && recording.get("recording-edited-duration") != null){
                String durationStr = (String) recording.get("recording-edited-duration");
                String[] parts = durationStr.split(":");
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                int seconds = Integer.parseInt(parts[2]);
                durationMs = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
            } else if(recording.containsKey("duration") && recording.get("duration") != null){
                String durationStr = (String) recording.get("duration");
                // The raw duration is in whole seconds, e.g. "1800" gives 1800000 ms (30 minutes).
                durationMs = Long.parseLong(durationStr) * 1000L;
            } else {
                // With no duration the recording counts as 0 ms, which is below the 15-minute
                // minimum, so it is never picked.
                durationMs = 0;
            }
            // The candidate must last from 15 minutes (900000 ms) to 2 hours (7200000 ms), both
            // inclusive. It must also have a caption entry with the same sco-id that passed the
            // time filter. Only a strictly longer duration replaces the current pick, and HashMap
            // iteration order is unspecified, so which of two equally long recordings wins is not
            // fixed.
            if (durationMs > maxDurationMs && durationMs >= 900000L &&
                    durationMs <= 7200000L && transcriptList.containsKey(entry.getKey())) {
                maxDurationMs = durationMs;
                recordingObj = entry.getValue();
                transcriptObj = transcriptList.get(entry.getKey());
            }
        }
        // Both values are null when no recording qualifies, so callers must handle an empty pair.
        return Pair.of(recordingObj, transcriptObj);
    }
}
